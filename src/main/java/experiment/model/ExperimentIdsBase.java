/*
 * An abstract value type with a builder; builder() hands out ExperimentIds.Builder, whose build()
 * creates the instances.
 */
package experiment.model;

/**
 * Experiment ids: a clear and an encrypted blob. Built through builder().
 */
public abstract class ExperimentIdsBase {
    public abstract byte[] getClearBlob();

    public abstract byte[] getEncryptedBlob();

    public static Builder builder() {
        return new ExperimentIds.Builder();
    }

    public abstract static class Builder {
        public abstract ExperimentIdsBase build();

        /**
         * Setters return the builder, so calls chain up to build().
         */
        public abstract Builder clearBlob(byte[] clearBlob);

        public abstract Builder encryptedBlob(byte[] encryptedBlob);
    }
}
