// Test side: an empty stand-in for an Android 16 class that Robolectric 4.18.1's wallpaper shadow names;
// without it Context.setWallpaper dies at SDK 35 with NoClassDefFoundError.
package android.app.wallpaper;

public class WallpaperDescription {
}
