/*
 * GPU filter whose two parameters are chosen from the strong flag and a static legacy switch; only
 * those parameters drive the cache key, equals and hashCode.
 */
package app.thumbnail;

import com.bumptech.glide.load.Key;
import com.alvario.ezlib.glide.ParameterizedGpuFilter;

import java.security.MessageDigest;

public class ThickTransformation extends ParameterizedGpuFilter
{
    /**
     * Static and read only in the constructor, so a change affects only instances built
     * afterwards.
     */
    private static boolean legacyMode = false;

    public ThickTransformation(boolean strong)
    {
        // The defaults 3.2 and 1164000 remain for a non-legacy, non-strong instance. Legacy gives
        // 1.5 or 2.5 with 32 for strong or not, and non-legacy strong gives 2.2 with 1164000.
        super(3.2f, 1164000.0f);

        if (legacyMode)
        {
            float recordValue = 32.0f;

            if (strong)
            {
                setValues(1.5f, recordValue);
            }
            else
            {
                setValues(2.5f, recordValue);
            }
        }
        else if (strong)
        {
            setValues(2.2f, 1164000.0f);
        }
    }

    public static void setLegacyMode(boolean enabled)
    {
        legacyMode = enabled;
    }

    @Override public void updateDiskCacheKey(MessageDigest messageDigest)
    {
        messageDigest.update(("jp.wasabeef.glide.transformations.gpu.EzImageThick.1" + firstValue + secondValue).getBytes(Key.CHARSET));
    }

    @Override public boolean equals(Object o)
    {
        if (o instanceof ThickTransformation)
        {
            ThickTransformation other = (ThickTransformation)o;

            if(other.firstValue == firstValue && other.secondValue == secondValue)
            {
                return true;
            }
        }
        return false;
    }

    @Override public int hashCode()
    {
        // Example: values 2.2 and 1164000 add 2200 and 11640000.
        return -1999750061
                + (int)(firstValue * 1000) + (int)(secondValue * 10);
    }

    @Override public String toString()
    {
        return "EzImageThick(threshold=" + firstValue + ",quantizationLevels=" + secondValue + ")";
    }
}
