/*
 * Supplies a per-device secret as bytes, kept AES-encrypted in preferences under a key derived
 * from the application UUID. getKey decrypts the stored value. When nothing is stored, it first
 * imports a key from a legacy file, or else creates one from the Android ID. In both cases it
 * stores the key encrypted and calls itself again, so the returned bytes come from decrypting the
 * stored copy.
 */
package com.welbelor.util;

import android.provider.Settings;

import com.welbelor.core.Application;
import com.welbelor.preference.AppPref;
import com.welbelor.preference.PreferenceManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DeviceKey {
    private static final String TAG = Application.TAG("DeviceKey");
    private static final boolean DEBUG = false;
    
    private static final String DEVICEKEY_FILENAME = AppPref.deviceKey.getKey();
    /**
     * Key size in bytes; buildCipher asks for 16 * 8 = 128-bit AES keys.
     */
    private static final int KEY_LENTGH = 16;
    
    /**
     * Counts every getKey call on this instance, recursive ones included, and is never reset; a
     * call that takes it past 10 throws instead of continuing.
     */
    private int loops = 0;
    private Throwable lastException;
    
    public byte[] getKey() {
        loops++;
        if(loops > 10)
            throw new RuntimeException("Too many retries to get encrypted key. Last Exception: " 
                    + lastException.getMessage(), lastException);
        
        byte[] result = null;
        
        String encryptedKey = PreferenceManager.getInstance().getString(AppPref.deviceKey, null);
        
        if(encryptedKey == null) { // then try to read from previous deviceKey file
            result = getKeyFromFile();
            if(result != null) {
                encryptAndStoreKey(result);
                result = getKey(); // instead call self
                if(result != null) {
                    // The legacy file is deleted only after the re-read through preferences
                    // returns a key, so a failed migration leaves the file in place.
                    Application.getContext().deleteFile(DEVICEKEY_FILENAME);
                    return result;
                }
            }
        }
        
        // prepare device key
        if(encryptedKey == null) {
            // Reached when nothing is stored and no legacy key could be read, or when the re-read
            // after migration came back null.
            byte[] unencryptedKey = newKey();
            encryptAndStoreKey(unencryptedKey);
            result = getKey();
        }
        else { // key already stored in preferences
            // encryptAndStoreKey uses the same Application.getUUID() seed, so the stored string is
            // decrypted with the key it was encrypted under, as long as that seed has not changed.
            result = decrypt(Application.getUUID(), Utils.stringAsBytes(encryptedKey));
        }
        
        return result;
    }
    
    private byte[] getKeyFromFile() {
        byte[] result = null;
        
        try {
            // open file, read encrypted key
            FileInputStream fis = Application.getContext().openFileInput(DEVICEKEY_FILENAME);
            // available() is taken as the whole file length, and the file is read in a single
            // call.
            byte[] encryptedKey = new byte[fis.available()];
            fis.read(encryptedKey);
            fis.close();
            
            result = decrypt(Application.getUUID(), encryptedKey);
        } 
        catch(FileNotFoundException e) {
        } // ignore exception on missing file
        catch(IOException e) {
            Utils.sleep(500); // maybe still writing: yield thread and try again
            result = getKeyFromFile();
        }
        
        return result;
    }
    
    private byte[] newKey() {
        // The key is the bytes of the Android ID string, so its length follows that string; for
        // example, the 36-character random UUID fallback gives 36 bytes.
        return getAndroidID().getBytes();
    }
    
    public static String getAndroidID() {
        String androidID = Settings.System.getString(Application.getContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
        if(androidID == null || androidID.equals("")) // could be null or possible bug with empty string been returned
            androidID = UUID.randomUUID().toString();
        return androidID;
    }
    
    private void encryptAndStoreKey(byte[] key) {
        byte[] encryptedKey = encrypt(Application.getUUID(), key);
        while(!PreferenceManager.getInstance().put(AppPref.deviceKey, Utils.bytesAsString(encryptedKey))) { // keep trying until the encrypted key is stored
            Utils.sleep(250);
        }
    }
    
    /**
     * Wraps every checked crypto failure in IllegalArgumentException, so callers of encrypt and
     * decrypt see only unchecked errors.
     */
    private byte[] encrypt(String seed, byte[] key) {
        byte[] bytes = null;
        
        try {
            Cipher cipher = buildCipher(seed, Cipher.ENCRYPT_MODE);
            bytes = cipher.doFinal(key);
        } catch(InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        } catch(NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        } catch(NoSuchPaddingException e) {
            throw new IllegalArgumentException(e);
        } catch(NoSuchProviderException e) {
            throw new IllegalArgumentException(e);
        } catch(IllegalBlockSizeException e) {
            throw new IllegalArgumentException(e);
        } catch(BadPaddingException e) {
            throw new IllegalArgumentException(e);
        }
        
        return bytes;
    }
    
    private byte[] decrypt(String seed, byte[] key) {
        byte[] bytes = null;
        
        try {
            Cipher cipher = buildCipher(seed, Cipher.DECRYPT_MODE);
            bytes = cipher.doFinal(key);
        } catch(InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        } catch(NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        } catch(NoSuchPaddingException e) {
            throw new IllegalArgumentException(e);
        } catch(NoSuchProviderException e) {
            throw new IllegalArgumentException(e);
        } catch(IllegalBlockSizeException e) {
            throw new IllegalArgumentException(e);
        } catch(BadPaddingException e) {
            throw new IllegalArgumentException(e);
        }
        
        return bytes;
    }
    
    private Cipher buildCipher(String seed, int encryptOrDecrypt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, NoSuchProviderException {
        KeyGenerator keygen = KeyGenerator.getInstance("AES");
        // encrypt and decrypt each rebuild the key here, and they agree only if this seeded
        // generator yields the same bytes for the same seed.
        SecureRandom secrand = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        secrand.setSeed(seed.getBytes());
        keygen.init(KEY_LENTGH * 8, secrand);
        SecretKey seckey = keygen.generateKey();
        byte[] rawKey = seckey.getEncoded();
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
        // Only the algorithm is named, so mode and padding are the provider's defaults; both
        // directions make the same call and therefore get the same defaults.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(encryptOrDecrypt, skeySpec);
        return cipher;
    }
}
