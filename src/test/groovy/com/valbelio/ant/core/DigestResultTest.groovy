/*
 * Checks that DigestResult encodes the MD5 and SHA digests a caller has fed into Base64 strings
 * and names the algorithms that were set. It also checks that a digest left unset produces no
 * string.
 */
package com.valbelio.ant.core

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.security.MessageDigest

class DigestResultTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    @Test
    void encodesTheDigestsOfAFileInBase64() {
        File file = tmp.newFile()
        file.text = 'abc'
        // The caller feeds bytes to each MessageDigest itself. calculateDigestStrings only encodes
        // whatever the digests hold at that moment.
        def result = new DigestResult(md5Digest: MessageDigest.getInstance('MD5'), shaDigest: MessageDigest.getInstance('SHA'))
        result.md5Digest.update(file.bytes)
        result.shaDigest.update(file.bytes)
        result.calculateDigestStrings()

        // MD5 900150983cd24fb0d6963f7d28e17f72 and SHA-1 a9993e364706816aba3e25717850c26c9cd0d89d of "abc"
        assert result.md5DigestString == 'kAFQmDzST7DWlj99KOF/cg=='
        assert result.shaDigestString == 'qZk+NkcGgWq6PiVxeFDCbJzQ2J0='
        // algorithmsString lists SHA before MD5 when both are set. hasDigest is true once any
        // digest is present.
        assert result.algorithmsString == 'SHA MD5' && result.hasDigest()
    }

    @Test
    void onlyTheDigestsSetAreEncoded() {
        def result = new DigestResult(md5Digest: MessageDigest.getInstance('MD5'))
        result.calculateDigestStrings()
        // Only MD5 was set and nothing was fed to it. The SHA string stays null instead of
        // becoming an empty string.
        assert result.md5DigestString == '1B2M2Y8AsgTpgAmY7PhCfg==' && result.shaDigestString == null
        assert result.algorithmsString == 'MD5'

        def none = new DigestResult()
        none.calculateDigestStrings()
        // With no digests at all, hasDigest is false and algorithmsString is null, not empty.
        assert !none.hasDigest() && none.algorithmsString == null
    }
}
