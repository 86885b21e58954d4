package product.model;

/**
 * Product data, identified by its product id. Made through create(id).
 */
public abstract class ProductDataBase {
    public abstract Integer getProductId();

    public static ProductDataBase create(Integer productId) {
        return new ProductData(productId);
    }
}
