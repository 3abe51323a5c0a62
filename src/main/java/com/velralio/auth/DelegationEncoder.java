/*
 * Encrypts byte arrays and strings with Blowfish in CBC mode, keyed by a SHA-1 digest of the key
 * bytes, then scrambles each whole buffer with a PseudoRandomizer seeded from the key's CRC32.
 * setKey fills both cipher and checksum; create and the constructor call it before any encryption.
 * The string helpers put an 8-byte seed in front of the text bytes and turn bytes into text
 * through ByteStringBuilder, with stringToByteArray reading it back five bits per alphabet
 * character. Calls on one instance share its cipher, so each IV-plus-cipher step holds a lock on
 * it.
 */
package com.velralio.auth;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import net.sourceforge.blowfishj.BinConverter;
import net.sourceforge.blowfishj.BlowfishCBC;
import net.sourceforge.blowfishj.PseudoRandomizer;
import net.sourceforge.blowfishj.SHA1;

public class DelegationEncoder {
    private static final long ZERO_LONG=0;
    private static final String zeroEncoded;
    static final int MIN_INT=Integer.MIN_VALUE;
    static final int MAX_INT=Integer.MAX_VALUE;
    static final int MAGIC_ONE=1329295654;
    static final int MAGIC_TWO=351480155;

    /**
     * Returns MAX_INT when checksum is at most 64, otherwise -1 with all bits set; seedMask(64)
     * gives 2147483647 and seedMask(65) gives -1.
     */
    static public long seedMask(int checksum) { return (checksum<=64)?MAX_INT:-1; }
    
    /**
     * Stays null until setKey runs, and it is the lock object for every encrypt and decrypt call,
     * so it must be set first.
     */
    BlowfishCBC cipher=null;
    String encodedValue=null;
    /**
     * CRC32 of the key bytes cut to an int; it seeds the PseudoRandomizer that scrambles and
     * unscrambles whole buffers.
     */
    int checksum=1;

    static final byte[] EMPTY_BYTES=new byte[0];

    private static final String defaultKey;
    static final private long defaultSeed=64952492703L;

    private static final String[] messages;

    static final String alphabet;
    static final String initialKey;
    static {

        String preString="";

        int j=0;
        String tmpString1;
        {
            // Each constant is built the same way: each character is XORed with a value chosen by
            // its position mod 5, and the result is interned.
            char[] tmpVar=preString.toCharArray();

            for(int i=0; i<tmpVar.length; i++) {
                char c;
                switch(j%5) {
                default: c=(char)('A'+25); break;
                case 0: c=(char)('A'+3); break;
                case 1: c=(char)('A'+16); break;
                case 2: c=(char)('A'+56); break;
                case 3: c=(char)('A'+41); break;
                }
                tmpVar[i]=(char)(tmpVar[i]^c);
                j++;
            }
            tmpString1=(new String(tmpVar)).intern();

        }
        initialKey=tmpString1;
        
        preString="";
        
        String tmpString2;
        {
            char[] tmpVar=preString.toCharArray();

            j=0;

            for(int i=0; i<tmpVar.length; i++) {
                char c;
                switch(j%5) {
                default: c=(char)('A'+25); break;
                case 0: c=(char)('A'+3); break;
                case 1: c=(char)('A'+16); break;
                case 2: c=(char)('A'+56); break;
                case 3: c=(char)('A'+41); break;
                }
                tmpVar[i]=(char)(tmpVar[i]^c);
                j++;
            }

            tmpString2=(new String(tmpVar)).intern();

        }
        alphabet=tmpString2;


        
        String tmpString3;
        preString="";
        {
            char[] tmpVar=preString.toCharArray();

            j=0;

            for(int i=0; i<tmpVar.length; i++) {
                char c;
                switch(j%5) {
                default: c=(char)('A'+25); break;
                case 0: c=(char)('A'+3); break;
                case 1: c=(char)('A'+16); break;
                case 2: c=(char)('A'+56); break;
                case 3: c=(char)('A'+41); break;
                }
                tmpVar[i]=(char)(tmpVar[i]^c);
                j++;
            }

            tmpString3=(new String(tmpVar)).intern();

        }

        defaultKey=tmpString3;

        String [] tmpStringArray={null, null};

        preString="";
        {
            char[] tmpVar=preString.toCharArray();

            j=0;

            for(int i=0; i<tmpVar.length; i++) {
                char c;
                switch(j%5) {
                default: c=(char)('A'+25); break;
                case 0: c=(char)('A'+3); break;
                case 1: c=(char)('A'+16); break;
                case 2: c=(char)('A'+56); break;
                case 3: c=(char)('A'+41); break;
                }
                tmpVar[i]=(char)(tmpVar[i]^c);
                j++;
            }

            tmpStringArray[0]=(new String(tmpVar)).intern();
        }

        preString="";
        {
            char[] tmpVar=preString.toCharArray();

            j=0;

            for(int i=0; i<tmpVar.length; i++) {
                char c;
                switch(j%5) {
                default: c=(char)('A'+25); break;
                case 0: c=(char)('A'+3); break;
                case 1: c=(char)('A'+16); break;
                case 2: c=(char)('A'+56); break;
                case 3: c=(char)('A'+41); break;
                }
                tmpVar[i]=(char)(tmpVar[i]^c);
                j++;
            }

            tmpStringArray[1]=(new String(tmpVar)).intern();

        }

        messages=tmpStringArray;

        // This runs after all the constants are assigned. For 0 the loop in longToEncodedString
        // writes nothing, so one zero byte is encoded.
        zeroEncoded=longToEncodedString(ZERO_LONG);
    }

    /**
     * The constructor first keys the encoder with initialKey. initialize then rekeys it with key
     * and keeps key encrypted under defaultKey in encodedValue.
     */
    public static DelegationEncoder create(String key) {
        DelegationEncoder encoder=new DelegationEncoder();
        encoder.initialize(key);
        return encoder;
    }

    /**
     * The seed comes from the shared SecureRandom, so two calls with the same data give different
     * output.
     */
    public byte[] encryptByteArray(byte[] data) {
        return encryptByteArray(data, nextRandomLong());
    }

    public byte[] encryptByteArray(byte[] data, long seed) {
        int headerLength=2;
        int preLength=8; // seed
        int saltLength=0;
        // This is the number of bytes short of a multiple of 8; 13 bytes give (8-5)&7=3 and 16
        // bytes give 0.
        int padLength=(8-(data.length&7))&7;
        // the top bit of the header marks padded data
        int prefixChecksum=(padLength==0)?0:MIN_INT;
        long feedback=seed;

        // short messages carry a 4-byte seed and derive the IV from it
        if(data.length<=64) {
            preLength=4;
            seed&=0x00ffffffffl;
            headerLength=0;
            // The seed's top bit carries the padding flag, because in this layout the seed
            // overwrites the whole prefix.
            if(padLength==0) {
                seed&=MAX_INT;
            } else {
                seed|=MIN_INT;
            }
            saltLength=(5-(data.length+preLength+headerLength)%5)%5;
            feedback=PseudoRandomizer.PseudoRandomLong((int)seed);
        }

        int seedOffset=headerLength;
        int saltOffset=seedOffset+preLength;
        int dataOffset=saltOffset+saltLength;
        int padOffset=dataOffset+data.length-padLength;
        byte[] resultBuffer=new byte[headerLength+preLength+saltLength+data.length];

        long salt1=0;
        long salt2=0;

        if((saltLength>0)||(padLength>0)) {
            Checksum checksum=new CRC32();

            checksum.update(data, 0, data.length);
            
            // The salts depend only on the data's CRC32, so equal data always gets equal salt and
            // pad bytes.
            salt1=checksum.getValue()^0x09305b74c6d1e8f2al;
            salt2=checksum.getValue()^0x0e41c2f3a96d078b5l;
        }

        // In the long layout the seed written at offset 2 overwrites the low two bytes, so only
        // the high two bytes, which hold the padding flag, remain for decryptByteArray to read.
        BinConverter.intToByteArray(prefixChecksum, resultBuffer, 0);
        if(preLength==4) {
            BinConverter.intToByteArray((int)seed, resultBuffer, seedOffset);
        } else {
            BinConverter.longToByteArray(seed, resultBuffer, seedOffset);
        }
        for(int i=0; i<saltLength; i++) resultBuffer[saltOffset+i]=(byte)(salt1>>((i&3)*8));
        for(int i=0; i<data.length; i++) {
            resultBuffer[dataOffset+i]=data[i];
        }
        for(int i=0; i<padLength; i++) resultBuffer[padOffset+i]=(byte)(salt2>>((i&3)*8));
        if(padLength>0) {
            // The low three bits of the final byte are replaced by padLength, which
            // decryptByteArray reads back with &7.
            resultBuffer[resultBuffer.length-1]=(byte)((resultBuffer[resultBuffer.length-1]&~7)|padLength);
        }

        // Setting the IV and encrypting must happen as one step, because the shared cipher holds
        // the IV between calls. Only the data region is encrypted in place; the seed and salt
        // bytes are scrambled afterwards with the rest of the buffer.
        synchronized(cipher) {
            cipher.setCBCIV(feedback);
            cipher.encrypt(resultBuffer, dataOffset, resultBuffer, dataOffset, data.length);
        }

        (new PseudoRandomizer(this.checksum)).convolveBitsInPlace(resultBuffer);
        return resultBuffer;
    }
    protected byte[] decryptByteArrayData(byte[] data) {
        return decryptByteArray(data).getData();
    }
    protected DecryptedData decryptByteArray(byte[] data) {
        // Unscrambling comes first and uses this key's checksum, so a buffer only reads back under
        // the key that made it.
        data=(new PseudoRandomizer(this.checksum)).convolveBits(data);

        byte[] origData=null;
        int headerLength=6;
        
        {
            int prefixChecksum=BinConverter.byteArrayToInt(data, 0);
            long feedback;
            long seed=feedback=BinConverter.byteArrayToLong(data, 2);
            
            // The top bit of the first int marks that padding was added.
            boolean mode64=((prefixChecksum&MIN_INT)!=0);

            // short messages: the IV is derived from the 4-byte seed
            if(data.length<=70) {
                int c=(data.length-4)&(~7);
                headerLength=data.length-c;
                feedback=PseudoRandomizer.PseudoRandomLong(prefixChecksum);
                seed=prefixChecksum&MAX_INT;
                
            }

            int encryptedLength=data.length-headerLength;
            int prefixChecksumLength=headerLength-4;
            int padCount=0;

            // Decryption happens only when the remaining length is positive and a multiple of 8;
            // otherwise origData stays null.
            if((encryptedLength>0)&&((encryptedLength&7)==0)) {
                origData=new byte[encryptedLength];
                
                synchronized(cipher) {
                    cipher.setCBCIV(feedback);
                    cipher.decrypt(data, headerLength, origData, 0, encryptedLength);
                }

                if(mode64) {
                
                    // The pad count is read from the low three bits of the last plaintext byte,
                    // and that many bytes are cut off the end.
                    padCount=origData[encryptedLength-1]&7;
                    
                    byte []origData2=new byte[encryptedLength-padCount];
                    
                    for(int i=0; i<origData2.length; i++) origData2[i]=origData[i];
                    
                    origData=origData2;
                }
            }

            int salt2Offset=headerLength-prefixChecksumLength;
            feedback=0;

            if((prefixChecksumLength>0)||(padCount>0)) {
                Checksum checksum=new CRC32();

                checksum.update(origData, 0, origData.length);
                
                // The CRC-derived value is recomputed from the plaintext. The loop below compares
                // each stored salt byte with it, cycling through its low four bytes, and records
                // the result in valid.
                feedback=checksum.getValue()^0x09305b74c6d1e8f2al;
            }

            boolean valid=true;

            for(int i=0; i<prefixChecksumLength; i++) if(origData[salt2Offset+i]!=(byte)(feedback>>((i&3)*8))) { valid=false; }

            int dataLength=origData.length-padCount;
            
            // The result keeps the whole plaintext together with the seed read from the header.
            return new DecryptedData(this, origData, seed);
        }
    }

    /**
     * Writes the value least significant byte first and drops the high zero bytes, so 258 becomes
     * {2,1}. Zero and negative values skip the loop and encode as one zero byte.
     */
    static public String longToEncodedString(long seed) {
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        long n=seed;
        while(n>ZERO_LONG) {
            bout.write((byte)(n&0xffl));
            n>>=8;
        }
        if(bout.size()==0) bout.write(0);
        return byteArrayToString(bout.toByteArray());
    }

    /**
     * Rebuilds the value from the last byte down, so {2,1} gives (1<<8)+2=258. With more than
     * eight bytes, the earliest-shifted bytes are lost off the top.
     */
    static public long encodedStringToLong(String seedEncoded) {
        byte[] value=stringToByteArray(seedEncoded);
        long result=ZERO_LONG;
        for(int i=(value.length-1); i>=0; i--) result=(result<<8)+(value[i]&0xff);
        return result;
    }

    static public String byteArrayToString(final byte [] value) {
        ByteStringBuilder builder=new ByteStringBuilder();
        builder.add(value);
        return builder.toString();
    }

    /**
     * Each character found in alphabet adds five bits, highest first, and other characters are
     * skipped. The total is cut down to whole bytes, so 8 valid characters give 40 bits, which is
     * 5 bytes, while 7 give 35 bits, which is 4 bytes, and the spare bits are dropped.
     */
    static public byte[] stringToByteArray(String data) {
        int answerSize=0;
        for(int i=0; i<data.length(); i++) {
            int value=alphabet.indexOf(data.charAt(i));
            if(value>=0) answerSize+=5;
        }
        answerSize/=8;
        byte[] answer=new byte[answerSize];
        
        int mask=128;
        int index=0;
        for(int i=0; i<data.length(); i++) {
            int value=alphabet.indexOf(data.charAt(i));
            if(value<0) continue;
            for(int j=16; j!=0; j>>=1) {
                if((value&j)!=0) {
                    if(index<answer.length) answer[index]|=mask;
                }
                mask>>=1;
                if(mask==0) {
                    index++; mask=128;
                }
            }
        }
        
        return answer;
    }

    /**
     * A null key returns false and leaves encodedValue null.
     */
    private boolean initialize(String key) {
        boolean result=setKey(key);
        if(result) {
            encodedValue=encryptString(key, defaultKey, defaultSeed);
        }
        return result;
    }

    /**
     * Decrypts encodedValue under defaultKey, expecting stored seed zero, then encrypts the result
     * under key with the seed decoded from seedEncoded.
     */
    private String encodeWithKey(String key, String seedEncoded) {
        long seed=encodedStringToLong(seedEncoded);
        String decoded=decryptString(encodedValue, defaultKey, ZERO_LONG);
        String encoded=encryptString(decoded, key, seed);
        return encoded;
    }

    /**
     * Keying with initialKey means cipher is never null after construction.
     */
    DelegationEncoder() {
        setKey(initialKey);
    }

    static SecureRandom random=null;
    static {
        random=new SecureRandom();
    }

    /**
     * Every instance shares one SecureRandom, so the lock keeps calls on it one at a time.
     */
    static long nextRandomLong() {
        synchronized(random) {
            return random.nextLong();
        }
    }
    
    /**
     * messages[1] names the character encoding. If that encoding is unsupported, an Error carrying
     * messages[0] is thrown instead of returning false.
     */
    private boolean setKey(String key) {
        boolean result=false;
        if(key==null) {
            return result;
        }
        try {
            byte[] keyValue=key.getBytes(messages[1]);
            Checksum checksum = new CRC32();
            checksum.update(keyValue, 0, keyValue.length);
            this.checksum=(int)checksum.getValue();
            cipher=createCipher(keyValue);
            result=true;
        } catch(UnsupportedEncodingException e) {
            throw new Error(messages[0]);
        }
        return result;
    }
    
    /**
     * The 20-byte SHA-1 digest becomes the Blowfish key. The zero initial IV is always replaced
     * before use.
     */
    private static BlowfishCBC createCipher(byte keyValue[]) {
        SHA1 hashGenerator=new SHA1();
        for(int i=0; i<keyValue.length; i++) hashGenerator.update(keyValue[i]);
        hashGenerator.finalize();
        byte[] seedValue=new byte[20];
        hashGenerator.getDigest(seedValue, 0);
        return new BlowfishCBC(seedValue, 0, seedValue.length, ZERO_LONG);
    }
    
    /**
     * Null value or null key returns null. The 8-byte seed counts toward the 64-byte short limit,
     * so strings whose encoded bytes go past 56 take the long layout.
     */
    static String encryptString(String value, String key, long seed) {
        String result=null;
        if(value==null) return result;
        if(key!=null) {
            DelegationEncoder encoder=new DelegationEncoder();
            encoder.setKey(key);
            try {
                ByteArrayOutputStream bout=new ByteArrayOutputStream();
                byte[] dataBuffer=value.getBytes(messages[1]);
                byte[] seedBuffer=new byte[8];
                BinConverter.longToByteArray(seed, seedBuffer, 0);
                bout.write(seedBuffer, 0, seedBuffer.length);
                bout.write(dataBuffer, 0, dataBuffer.length);
                result=byteArrayToString(encoder.encryptByteArray(bout.toByteArray()));
            } catch(UnsupportedEncodingException e) {
                throw new Error(messages[0]);
            }
        }
        return result;
    }
    
    /**
     * The first 8 plaintext bytes are read back as the stored seed. If it matches neither the
     * expected seed nor -1, the method returns null.
     */
    static String decryptString(String value, String key, long seed) {
        String result=null;
        if(value==null) return result;
        if(key!=null) {
            DelegationEncoder encoder=new DelegationEncoder();
            encoder.setKey(key);
            byte[] byteArrayValue=encoder.decryptByteArrayData(stringToByteArray(value));
            long storedSeed=BinConverter.byteArrayToLong(byteArrayValue, 0);
            // accept the expected seed or the wildcard seed -1
            if((storedSeed==seed)||(storedSeed==-1L)) try {
                result=new String(byteArrayValue, 8, byteArrayValue.length-8, messages[1]);
            } catch(UnsupportedEncodingException e) {
                throw new Error(messages[0]);
            }
        }
        return result;
    }
}
