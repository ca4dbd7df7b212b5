package unnamed;

/**
 * Parameters handed to BlockCipher.init.
 */
public interface CipherParams
{
}
