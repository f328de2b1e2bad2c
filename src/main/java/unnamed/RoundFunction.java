/*
 * Has a single abstract method, so an implementation can be a lambda or a method reference.
 */
package unnamed;

/**
 * One round step over the shared CipherState.
 */
interface RoundFunction {
    void transformBlock(byte[] in, byte[] out);
}
