package epic.mychart.android.library.api.interfaces;

/**
 * The logged-in user of the library's public API.
 */
public interface IWPUser extends IWPPerson {
}
