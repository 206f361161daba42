/*
 * Intercepts calls on a proxied SpinnerAdapter. A getView call with a negative position returns a
 * simple_spinner_item TextView holding the owning spinner's prompt, and every other call goes
 * unchanged to the wrapped adapter. The getView Method is resolved once in the constructor and
 * compared by equality on each call.
 */
package pt.solnotra.solnotra.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PromptAdapterHandler implements InvocationHandler {

    final NoDefaultSpinner spinner;
    protected SpinnerAdapter adapter;
    protected Method baseGetView;

    protected PromptAdapterHandler(NoDefaultSpinner spinner, SpinnerAdapter adapter) {
        this.spinner = spinner;
        this.adapter = adapter;
        try {
            baseGetView = SpinnerAdapter.class.getMethod("getView", int.class, View.class, ViewGroup.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // The position cast only runs after the Method matches, since other methods may take
            // no arguments or non-Integer ones.
            if (method.equals(baseGetView) && (Integer) args[0] < 0) {
                return getPromptOrView((Integer) args[0],(View)args[1], (ViewGroup)args[2]);
            } else {
                return method.invoke(adapter, args);
            }
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so callers see the adapter's own exception.
            throw e.getTargetException();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected View getPromptOrView(int position, View convertView, ViewGroup parent) {

        View result;
        // Non-negative positions go to the real adapter, so the method also works as a plain
        // getView.
        if (position < 0) {
            TextView textView = (TextView) ((LayoutInflater) spinner.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(android.R.layout.simple_spinner_item, parent, false);
            result = textView;
            textView.setText(spinner.getPrompt());
        } else {
            result = adapter.getView(position,convertView,parent);
        }
        return result;
    }
}
