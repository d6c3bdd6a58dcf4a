/*
 * Holds two byte arrays set once in the constructor and returned as stored by the getters.
 */
package welroren.secsignerext;

class ByteArrayPair {
  private byte[] first;

  private byte[] second;

  public ByteArrayPair(byte[] first, byte[] second) {
    this.first = first;
    this.second = second;
  }

  public byte[] getFirst() {
    return this.first;
  }

  public byte[] getSecond() {
    return this.second;
  }
}
