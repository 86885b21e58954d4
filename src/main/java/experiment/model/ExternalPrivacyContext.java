/*
 * Immutable value that wraps one ExternalPRequestContextBase, built through the nested Builder's
 * chained setter and build(). Equality and hashing delegate to the wrapped request, so two
 * wrappers are equal when their requests are.
 */
package experiment.model;

final class ExternalPrivacyContext extends ExternalPrivacyContextBase {
  private final ExternalPRequestContextBase request;

  private ExternalPrivacyContext(
      ExternalPRequestContextBase request) {
    this.request = request;
  }

  @Override
  public ExternalPRequestContextBase getRequest() {
    return request;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ExternalPrivacyContextBase) {
      ExternalPrivacyContextBase that = (ExternalPrivacyContextBase) o;
      // Null-safe: two null requests are equal. Otherwise the wrapped request's own equals
      // decides, against any ExternalPrivacyContextBase.
      return (this.request == null ? that.getRequest() == null : this.request.equals(that.getRequest()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // A null request contributes 0, so the hash is then 1000003.
    h ^= (request == null) ? 0 : request.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "ExternalPrivacyContext{"
        + "prequest=" + request
        + "}";
  }

  static final class Builder extends ExternalPrivacyContextBase.Builder {
    private ExternalPRequestContextBase request;

    @Override
    public ExternalPrivacyContextBase build() {
      return new ExternalPrivacyContext(
          this.request);
    }

    @Override
    public ExternalPrivacyContextBase.Builder setRequest(ExternalPRequestContextBase request) {
      this.request = request;
      return this;
    }
  }
}
