/*
 * Immutable value holding two byte arrays, built through the nested Builder and compared by array
 * contents. The Builder collects both arrays through chained setters, and build() hands them to
 * the private constructor, which is the only way to create an instance. Any array left unset stays
 * null.
 */
package experiment.model;

import java.util.Arrays;

final class ExperimentIds extends ExperimentIdsBase {

  private final byte[] clearBlob;
  private final byte[] encryptedBlob;

  private ExperimentIds(
      byte[] clearBlob,
      byte[] encryptedBlob) {
    this.clearBlob = clearBlob;
    this.encryptedBlob = encryptedBlob;
  }

  @Override
  public byte[] getClearBlob() {
    return clearBlob;
  }

  @Override
  public byte[] getEncryptedBlob() {
    return encryptedBlob;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any ExperimentIdsBase can be equal, not only this class. For another ExperimentIds the
    // fields are read directly, otherwise through the getters. Arrays.equals compares contents,
    // and two null arrays count as equal.
    if (o instanceof ExperimentIdsBase) {
      ExperimentIdsBase that = (ExperimentIdsBase) o;
      return (Arrays.equals(this.clearBlob, that instanceof ExperimentIds ? ((ExperimentIds) that).clearBlob : that.getClearBlob()))
           && (Arrays.equals(this.encryptedBlob, that instanceof ExperimentIds ? ((ExperimentIds) that).encryptedBlob : that.getEncryptedBlob()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each array's hash is mixed in after a multiply by 1000003, so swapping the two arrays
    // changes the result.
    int h = 1;
    h *= 1000003;
    h ^= Arrays.hashCode(clearBlob);
    h *= 1000003;
    h ^= Arrays.hashCode(encryptedBlob);
    return h;
  }

  @Override
  public String toString() {
    return "ExperimentIds{"
        + "clearBlob=" + Arrays.toString(clearBlob) + ", "
        + "encryptedBlob=" + Arrays.toString(encryptedBlob)
        + "}";
  }

  static final class Builder extends ExperimentIdsBase.Builder {

    private byte[] clearBlob;
    private byte[] encryptedBlob;

    @Override
    public ExperimentIdsBase build() {
      return new ExperimentIds(
          clearBlob,
          encryptedBlob);
    }

    @Override
    public ExperimentIdsBase.Builder clearBlob(byte[] clearBlob) {
      this.clearBlob = clearBlob;
      return this;
    }

    @Override
    public ExperimentIdsBase.Builder encryptedBlob(byte[] encryptedBlob) {
      this.encryptedBlob = encryptedBlob;
      return this;
    }
  }

}
