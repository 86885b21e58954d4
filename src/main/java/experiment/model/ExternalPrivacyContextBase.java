/*
 * An abstract value type wrapping one request context, nested as ExternalPRequestContextBase,
 * built through the chained builder from builder().
 */
package experiment.model;

/**
 * An external privacy context, holding its request. Built through builder().
 */
public abstract class ExternalPrivacyContextBase {
    public abstract ExternalPRequestContextBase getRequest();

    public static Builder builder() {
        return new ExternalPrivacyContext.Builder();
    }

    public abstract static class Builder {
        public abstract ExternalPrivacyContextBase build();

        public abstract Builder setRequest(ExternalPRequestContextBase request);
    }
}
