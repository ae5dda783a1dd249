/*
 * Crop modes CropTransformation accepts; AUTO resolves to NONE, HALF or FIT_WIDTH.
 */
package app.thumbnail;

public enum CropType
{
    NONE,
    AUTO,
    HALF,
    FIT_WIDTH,
    FIT_HEIGHT,
    HALF_VERT,
    AUTO_ROTATE_LEFT,
    AUTO_ROTATE_RIGHT
}
