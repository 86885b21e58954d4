package com.elbetec.praxis_app.signatures;

/**
 * The app-wide signatures service the application starts with its other services. Signing a
 * contract runs in {@link SignActivity}, which uploads through
 * {@code AccountSource.uploadContractSignature}; this service holds no state of its own.
 */
public class SignaturesService {
}
