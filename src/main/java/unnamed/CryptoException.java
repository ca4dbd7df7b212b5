package unnamed;

/**
 * Thrown by BlockCipher.processBlock.
 */
public class CryptoException extends Exception
{
}
