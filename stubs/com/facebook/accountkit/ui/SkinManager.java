/* Stand-in for Facebook Account Kit (a retired sign-in service that no registry serves): only what the
 * app's unused phone-login path names, so that it compiles. No sign-in happens through it. */
package com.facebook.accountkit.ui;

public class SkinManager {
    public enum Skin { CLASSIC }

    public enum Tint { BLACK }

    public SkinManager(Skin skin, int primaryColor, int backgroundImage, Tint tint, double tintIntensity) { }

    public void setThemeId(int themeId) { }
}
