/*
 * Base activity that sets a layout chosen by the subclass and, if that layout has a toolbar view,
 * makes it the support action bar. Subclasses supply the layout id and whether an up/home button
 * is shown; without that button the toolbar gets the app logo instead. Both abstract methods are
 * called from onCreate, so they must not depend on state a subclass sets up later.
 */
package pt.solnotra.solnotra;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

import pt.smsptapp.R;

public abstract class ToolbarActivity extends ActionBarActivity {
    protected abstract int getLayoutResId();

    protected abstract boolean shouldShowHomeButton();

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before findViewById, or the toolbar lookup finds nothing.
        setContentView(getLayoutResId());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Layouts without a toolbar id skip all action bar setup.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (shouldShowHomeButton()) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } else {
                toolbar.setLogo(R.drawable.ic_logo);
            }
        }
    }

}
