/*
 * Encrypts and decrypts with DES in CBC mode and PKCS5 padding, using the key string's bytes as
 * the key and a fixed eight-byte IV. encode returns Base64 text without padding or line breaks,
 * and decodeValue undoes exactly that format before calling decode. Every failure is wrapped in a
 * plain Exception and rethrown unchecked through sneakyThrow, so callers see no declared
 * exception.
 */
package cn.norretia.locate;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES 加解密算法
 */
public class DES {
	/**
	 * DES 加解密算法
	 * @param key 	密钥
	 * @param content	明文
	 * @return	秘文
	 * @throws Exception
	 */
	public static String encode(String key, String content) {
	    return encode(key, content.getBytes());
	}
	/**
	 * DES 加解密算法
	 * @param key
	 * @param bytes
	 * @return
	 * @throws Exception
	 */
	public static String encode(String key, byte[] bytes) {

		try {
			
			// DESKeySpec needs at least 8 key bytes and uses only the first 8, so a shorter key
			// fails here and surfaces as the wrapped exception.
			DESKeySpec desKey = new DESKeySpec( key.getBytes() );

			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( "DES" );
			SecretKey securekey = keyFactory.generateSecret( desKey );
			Cipher cipher = Cipher.getInstance( ALGORITHM_DES );
			// decode builds the same IV, and ciphertext only decrypts when both sides use
			// identical IV bytes.
			cipher.init( Cipher.ENCRYPT_MODE, securekey, new IvParameterSpec( "12345678".getBytes() ) );
			// Example: a 5-byte plaintext pads to one 8-byte block, which gives 11 Base64
			// characters once the "=" is dropped. An 8-byte plaintext gains a whole padding block
			// and gives 22 characters.
			return Base64.encodeToString( cipher.doFinal( bytes ), Base64.NO_PADDING | Base64.NO_WRAP );

		} catch ( Exception e ) {
			// The original exception becomes the cause, and the wrapper leaves without any throws
			// clause.
			throw sneakyThrow(new Exception(e));
		}
	}
	/**
	 * DES 加解密算法
	 * @param key	密钥
	 * @param bytes 密文
	 * @return	明文
	 * @throws Exception
	 */
	public static byte[] decode(String key, byte[] bytes){

        try {
            DESKeySpec desKey = new DESKeySpec( key.getBytes() );

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( "DES" );
            SecretKey securekey = keyFactory.generateSecret( desKey );
            Cipher cipher = Cipher.getInstance( ALGORITHM_DES );
            cipher.init( Cipher.DECRYPT_MODE, securekey, new IvParameterSpec( "12345678".getBytes() ) );
            return cipher.doFinal( bytes );

        } catch ( Exception e ) {
            throw sneakyThrow(new Exception(e));
        }
    }
    
    public static String decodeValue(String key,String value){
        // The Base64 flags must match those in encode, or padding-free input may not decode.
        return new String(DES.decode(key,Base64.decode(value, Base64.NO_PADDING | Base64.NO_WRAP)));
    }

	/**
	 * 算法名称/加密模式/填充方式
	 * */
	public static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";

	// 抛出受检异常而无需在方法签名中声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic erasure turns this cast into a no-op, so the checked Throwable propagates
		// unchanged while the compiler sees a RuntimeException return.
		throw (T) thrown;
	}

}
