/*
 * Binds each wizard icon constant to a drawable resource id, which callers read through iconRes.
 */
package com.elrelin.coloradaptinglivewallpaper.Others;

import com.elrelin.coloradaptinglivewallpaper.R;

public final class WizardIcons {
    public enum WizardIcon {
        like(R.drawable.wizard_like),
        wizard1(R.drawable.wizard_icon1),
        wizard2(R.drawable.wizard_icon2),
        wizard3(R.drawable.wizard_icon3),
        wizard4(R.drawable.wizard_icon4),
        wizard5(R.drawable.wizard_icon5),
        wizard6(R.drawable.wizard_icon6),
        wizard7(R.drawable.wizard_icon7),
        wizard8(R.drawable.wizard_icon8);

        /**
         * Set by the constructor from each constant's argument, e.g. wizard3 holds
         * R.drawable.wizard_icon3.
         */
        public int iconRes;

        WizardIcon(int iconRes) {
            this.iconRes = iconRes;
        }
    }
}
