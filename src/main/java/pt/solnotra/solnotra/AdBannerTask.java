package pt.solnotra.solnotra;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import pt.smsptapp.R;

/**
 * Loads the ad target URL into fragment.adUrl and the cached banner image, falling back to
 * the bundled banner.
 */
public class AdBannerTask extends AsyncTask<Void, Void, Bitmap> {
    final SendMessageFragment fragment;
    private Context context;

    public AdBannerTask(SendMessageFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Carregar o URL do anúncio das shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultUrl = "http://ads.clix.pt/www/delivery/ck.php?oaparams=2__bannerid=24202__zoneid=2302__cb=852c237aef__oadest=http%3A%2F%2Fclix.pt";
        // A stored preference takes priority; the built-in URL is used only when the preference is
        // absent.
        fragment.adUrl = prefs.getString(context.getString(R.string.prefAdUrlKey), defaultUrl);
        // A null bitmap, e.g. when no file has been downloaded yet, leads onPostExecute to use
        // R.drawable.clix_ad.
        return MessageUtils.loadBitmap(context, "clix_downloaded_ad.jpg");
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Usar a imagem descarregada ou, na sua falta, a imagem por omissão
        if (result != null)
            fragment.adImageView.setImageBitmap(result);
        else
            fragment.adImageView.setImageResource(R.drawable.clix_ad);
    }
}
