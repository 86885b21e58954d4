/*
 * Immutable value wrapping one Integer that may be null, created through the package-private
 * constructor. Equality and hashing follow that value.
 */
package product.model;

final class ProductData extends ProductDataBase {
  private final Integer productId;

  ProductData(
      Integer productId) {
    this.productId = productId;
  }

  @Override
  public Integer getProductId() {
    return productId;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ProductDataBase) {
      ProductDataBase that = (ProductDataBase) o;
      // Null-safe: equal to any ProductDataBase with an equal id, and two null ids match.
      return (this.productId == null ? that.getProductId() == null : this.productId.equals(that.getProductId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= (productId == null) ? 0 : productId.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "ProductData{"
        + "productId=" + productId
        + "}";
  }

}
