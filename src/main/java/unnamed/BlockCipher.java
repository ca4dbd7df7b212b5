/*
 * Block cipher contract: init sets the direction and parameters, processBlock transforms one block
 * between buffers and returns an int, and reset restores the cipher.
 */
package unnamed;

public abstract interface BlockCipher
{
    public abstract void init(boolean encrypt, CipherParams paramsOrSeed) throws IllegalArgumentException;

    public abstract String getAlgorithmName();

    public abstract int getBlockSize();

    public abstract int processBlock(byte[] inBuf, int inOff,
                                     byte[] outBuf, int outOff) throws CryptoException, IllegalStateException;

    public abstract void reset();
}
