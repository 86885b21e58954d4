/*
 * Immutable value wrapping one Integer that may be null, created only through the nested Builder.
 * Its chained setter stores the value, and build() passes it to the private constructor. Equality
 * and hashing follow that single value.
 */
package experiment.model;

final class ExternalPRequestContext extends ExternalPRequestContextBase {
  private final Integer originAssociatedProductId;

  private ExternalPRequestContext(
      Integer originAssociatedProductId) {
    this.originAssociatedProductId = originAssociatedProductId;
  }

  @Override
  public Integer getOriginAssociatedProductId() {
    return originAssociatedProductId;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ExternalPRequestContextBase) {
      ExternalPRequestContextBase that = (ExternalPRequestContextBase) o;
      // Null-safe comparison: two null values are equal, and any ExternalPRequestContextBase with
      // an equal value matches, not only this class.
      return (this.originAssociatedProductId == null ? that.getOriginAssociatedProductId() == null : this.originAssociatedProductId.equals(that.getOriginAssociatedProductId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // A null value adds 0, giving 1000003. A value of 5 has hash 5, so the result is 1000003 ^ 5 =
    // 1000006.
    h ^= (originAssociatedProductId == null) ? 0 : originAssociatedProductId.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "ExternalPRequestContext{"
        + "originAssociatedProductId=" + originAssociatedProductId
        + "}";
  }

  static final class Builder extends ExternalPRequestContextBase.Builder {
    private Integer originAssociatedProductId;

    @Override
    public ExternalPRequestContextBase build() {
      return new ExternalPRequestContext(
          originAssociatedProductId);
    }

    @Override
    public ExternalPRequestContextBase.Builder setOriginAssociatedProductId(Integer originAssociatedProductId) {
      this.originAssociatedProductId = originAssociatedProductId;
      return this;
    }
  }
}
