package linkify;

/**
 * Types of links.
 */
public enum LinkType {

    /**
     * Each type has its own scanner and trigger character in LinkExtractor.
     */
    URL, EMAIL, WWW
}
