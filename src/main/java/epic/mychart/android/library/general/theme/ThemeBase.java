/*
 * Declares an empty abstract base class with no members.
 */
package epic.mychart.android.library.general.theme;

public abstract class ThemeBase {

}
