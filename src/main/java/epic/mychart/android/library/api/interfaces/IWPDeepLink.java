/*
 * A single accessor exposes the link's address as a string.
 */
package epic.mychart.android.library.api.interfaces;

/**
 * A deep link of the library's public API.
 */
public interface IWPDeepLink {
    String getUrl();
}
