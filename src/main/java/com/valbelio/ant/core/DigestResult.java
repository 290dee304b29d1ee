/*
 * Holds an optional MD5 digest and an optional SHA digest, turns them into Base64 text on request,
 * and names which algorithms are present. The digests must already hold all their input when
 * calculateDigestStrings runs, because MessageDigest.digest() finishes and resets each one. The
 * string getters and hasDigest only reflect what that call produced.
 */
package com.valbelio.ant.core;

import java.security.MessageDigest;

import java.util.Base64;

public class DigestResult
{
    private MessageDigest _md5Digest;
    private MessageDigest _shaDigest;
    private String _md5String;
    private String _shaString;
    private boolean _hasDigest = false;
    private String _algorithmsString = null;
    
    
    /**
     * Built once and then cached. With both digests the result is "SHA MD5"; with one digest it is
     * that digest's name. With neither it stays null and is rebuilt on the next call, while
     * digests set after a non-null result do not change it.
     */
    public String getAlgorithmsString()
    {
        if (_algorithmsString == null)
        {
            if (_shaDigest != null) _algorithmsString = "SHA";
            if (_md5Digest != null)
            {
                if (_algorithmsString != null)
                {
                    _algorithmsString += " MD5";
                }
                else
                {
                    _algorithmsString = "MD5";
                }
            }
        }
        
        return _algorithmsString;
    }
    
    public String getMd5DigestString()
    {
        return _md5String;    
    }
    
    public String getShaDigestString()
    {
        return _shaString;    
    }
    
    public MessageDigest getMd5Digest()
    {
        return _md5Digest;
    }
    
    public void setMd5Digest(final MessageDigest digest)
    {
        _md5Digest = digest;
    }
    
    public MessageDigest getShaDigest()
    {
        return _shaDigest;
    }
    
    public void setShaDigest(final MessageDigest digest)
    {
        _shaDigest = digest;
    }
    
    public boolean hasDigest()
    {
        return _hasDigest;
    }
    
    /**
     * digest() resets each digest, so calling this again encodes the hash of whatever input was
     * fed since the last call.
     */
    public void calculateDigestStrings()
    {
        //Base64-encode the finished digests.
        Base64.Encoder encoder = Base64.getEncoder();
    
        byte[] raw;
        if (_md5Digest != null)
        {
            raw = _md5Digest.digest();
            _md5String = encoder.encodeToString(raw);
            _hasDigest = true;
        }
            
        if (_shaDigest != null)
        {
            raw = _shaDigest.digest();
            _shaString = encoder.encodeToString(raw);
            _hasDigest = true;
        } 
        
    }
}
