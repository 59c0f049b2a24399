/*
 * Subclasses the sheet library's MaterialSheetFab only to expose its constructor, passing every
 * argument straight through.
 */
package io.dravitra.u470584465854a929095.views;

import android.view.View;

import com.gordonwong.materialsheetfab.AnimatedFab;
import com.gordonwong.materialsheetfab.MaterialSheetFab;

/**
 * The sheet of actions that a floating action button opens. Kept in Java so that callers may hand
 * it views found optionally.
 */
public class MyMaterialSheetFab<FAB extends View & AnimatedFab> extends MaterialSheetFab<FAB> {

    /**
     * The type bound admits any View that also implements AnimatedFab, such as
     * MyFloatingActionButton.
     */
    public MyMaterialSheetFab(FAB view, View sheet, View overlay, int sheetColor, int fabColor) {
        super(view, sheet, overlay, sheetColor, fabColor);
    }
}
