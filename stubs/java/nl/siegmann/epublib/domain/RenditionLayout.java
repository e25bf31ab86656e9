package nl.siegmann.epublib.domain;

import javax.xml.namespace.QName;

/**
 * Stand-in for the RenditionLayout class of an epublib fork that no registry serves: a book's
 * EPUB 3 rendition properties, read from and written to its metadata's other properties, where
 * epublib keeps each {@code <meta property="rendition:...">} value.
 */
public class RenditionLayout {
    private final Metadata metadata;

    public RenditionLayout(Metadata metadata) {
        this.metadata = metadata;
    }

    public String getLayout() {
        return get("layout", "reflowable");
    }

    public void setLayout(String layout) {
        metadata.getOtherProperties().put(new QName("rendition:layout"), layout);
    }

    public String getFlow() {
        return get("flow", "auto");
    }

    public String getOrientation() {
        return get("orientation", "auto");
    }

    public String getSpread() {
        return get("spread", "auto");
    }

    public boolean isFixedLayout() {
        return "pre-paginated".equals(getLayout());
    }

    private String get(String property, String defaultValue) {
        String value = metadata.getOtherProperties().get(new QName("rendition:" + property));

        return value != null ? value.trim() : defaultValue;
    }
}
