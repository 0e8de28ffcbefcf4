// Stand-in for the MaterialSpinner library, which no registry serves: a plain spinner inflated from XML.
// It has no hint row, so positions are the adapter's own (0 is the first entry), as the caller reads them.
package fr.ganfra.materialspinner;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

public class MaterialSpinner extends AppCompatSpinner {

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
