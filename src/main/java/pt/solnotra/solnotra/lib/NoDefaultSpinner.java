/*
 * Spinner that starts with no item selected and shows its prompt text in place of an item.
 * setAdapter wraps the given adapter in a dynamic proxy backed by PromptAdapterHandler. It then
 * uses reflection on AdapterView's private position setters to reset both the next and the current
 * selected position to -1, and the proxy answers that position with the prompt view.
 */
package pt.solnotra.solnotra.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NoDefaultSpinner extends Spinner {

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // The reset to -1 runs after super.setAdapter, so it overrides whatever position that call
        // chose.
        super.setAdapter(wrapAdapter(adapter));
        try {
            Method m = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
            m.setAccessible(true);
            m.invoke(this, -1);
            m = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
            m.setAccessible(true);
            m.invoke(this, -1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected SpinnerAdapter wrapAdapter(SpinnerAdapter adapter) {
        // Only the SpinnerAdapter interface is proxied, so the result can't be cast back to the
        // original adapter's class.
        return (SpinnerAdapter) Proxy.newProxyInstance(adapter.getClass().getClassLoader(),
                new Class[] { SpinnerAdapter.class }, new PromptAdapterHandler(this, adapter));
    }
}
