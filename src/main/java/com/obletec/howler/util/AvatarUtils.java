/*
 * Picks a placeholder avatar drawable and a background color for a chat room from the other
 * member's gender. When that gender is neither Male nor Female, it falls back to the gender the
 * current user accepts.
 */
package com.obletec.howler.util;

import android.graphics.Color;

import com.obletec.howler.R;
import com.obletec.howler.room.Room;
import com.obletec.howler.user.Gender;
import com.obletec.howler.user.Me;

public class AvatarUtils {

    /**
     * Both palettes hold six colors, so an index taken modulo maleColors.length is valid in either
     * one.
     */
    private static final int[] maleColors = {
            Color.parseColor("#3F51B5"), Color.parseColor("#2196F3"), Color.parseColor("#00BCD4"),
            Color.parseColor("#009688"), Color.parseColor("#4CAF50"), Color.parseColor("#8BC34A"),
    };

    private static final int[] femaleColors = {
            Color.parseColor("#F44336"), Color.parseColor("#E91E63"), Color.parseColor("#9C27B0"),
            Color.parseColor("#673AB7"), Color.parseColor("#FFC107"), Color.parseColor("#FF9800"),
    };

    public static int getAvatarResId(Room room, Me me) {
        int avatarResId;
        switch (room.getMemberGender()) {
            case Male:
                avatarResId = R.drawable.avatar_m;
                break;

            case Female:
                avatarResId = R.drawable.avatar_f;
                break;

            default:
                // 对会话方的性别偏好是男性
                avatarResId = me.getAcceptGender() == Gender.Male ? R.drawable.avatar_m : R.drawable.avatar_f;
                break;

        }

        return avatarResId;
    }

    public static int getAvatarColor(Room room, Me me) {
        // Each room gets a stable color from its id: id 14 gives 14 % 6 = 2, the third entry of
        // whichever palette is chosen.
        int colorIndex = room.getEntityId().intValue() % maleColors.length;
        int color;

        switch (room.getMemberGender()) {
            case Male:
                color = maleColors[colorIndex];
                break;

            case Female:
                color = femaleColors[colorIndex];
                break;

            default:
                // 对会话方的性别偏好是男性
                color = me.getAcceptGender() == Gender.Male ? maleColors[colorIndex] : femaleColors[colorIndex];
                break;

        }

        return color;
    }
}
