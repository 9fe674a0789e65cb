/*
 * Lets the web page running in the Capacitor bridge WebView save files into the device's shared
 * media storage. When the activity is created, it looks up the WebView, turns on WebAuthn where
 * the WebView supports it, and registers an Archivos instance under the JavaScript name
 * "AOCArchivos". The page calls guardar with Base64 data, a file name and a MIME type. It gets
 * back "ok" or a Spanish error message, and never an exception.
 */
package com.beldevo.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.io.OutputStream;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getBridge() can be null here, so the WebAuthn setup and the JavaScript interface are
        // only added when a WebView exists.
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) {
            // Habilita WebAuthn (passkeys) en la WebView para la app.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
                WebSettingsCompat.setWebAuthenticationSupport(
                    webView.getSettings(),
                    WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
            }
            // Expone el guardado de archivos a la web como "AOCArchivos".
            webView.addJavascriptInterface(new Archivos(), "AOCArchivos");
        }
    }

    /** Guarda archivos en Pictures, Movies o Download (subcarpeta BeldeVo) vía MediaStore (Android 10+). */
    private class Archivos {
        /**
         * 60 * 1024 * 1024 = 62,914,560 bytes. The limit is checked only after the whole payload
         * has been decoded into memory.
         */
        private static final int MAXIMO = 60 * 1024 * 1024;

        /**
         * Without this annotation, JavaScript cannot call the method. Every failure is caught and
         * returned as text, so the page always receives a message.
         */
        @JavascriptInterface
        public String guardar(String base64, String nombre, String mime) {
            // The RELATIVE_PATH and IS_PENDING columns and the Downloads collection used below
            // need API 29.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return "Tu versión de Android es anterior a la 10: abre la foto en mensajeria.example desde el navegador para bajarla.";
            }
            try {
                // Malformed Base64 throws here, and the catch below turns that into the "No se
                // pudo guardar" text.
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                if (bytes.length > MAXIMO) return "El archivo es demasiado grande.";
                if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
                // evitar caracteres raros en el nombre
                String limpio = nombre == null ? "BeldeVo" : nombre.replaceAll("[\\\\/:*?\"<>|]+", "_");
                Uri coleccion;
                String carpeta;
                // The collection is chosen by MIME prefix: "image/png" goes to Pictures/BeldeVo,
                // while "application/pdf" falls through to Download/BeldeVo.
                if (mime.startsWith("image/")) {
                    coleccion = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    carpeta = Environment.DIRECTORY_PICTURES + "/BeldeVo";
                } else if (mime.startsWith("video/")) {
                    coleccion = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    carpeta = Environment.DIRECTORY_MOVIES + "/BeldeVo";
                } else {
                    coleccion = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    carpeta = Environment.DIRECTORY_DOWNLOADS + "/BeldeVo";
                }
                ContentValues valores = new ContentValues();
                valores.put(MediaStore.MediaColumns.DISPLAY_NAME, limpio);
                valores.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                valores.put(MediaStore.MediaColumns.RELATIVE_PATH, carpeta);
                // IS_PENDING=1 keeps other apps from seeing the entry until the bytes are written.
                valores.put(MediaStore.MediaColumns.IS_PENDING, 1);
                ContentResolver resolver = getContentResolver();
                Uri uri = resolver.insert(coleccion, valores);
                if (uri == null) return "No se pudo crear el archivo.";
                // A failed write deletes the pending row, so no hidden, partial file is left behind.
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    if (out == null) {
                        resolver.delete(uri, null, null);
                        return "No se pudo escribir el archivo.";
                    }
                    out.write(bytes);
                } catch (Exception e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
                // The values are cleared so the update changes only IS_PENDING, which publishes
                // the finished file.
                valores.clear();
                valores.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, valores, null, null);
                return "ok";
            } catch (Exception e) {
                // getMessage() may be null, which gives "No se pudo guardar: null".
                return "No se pudo guardar: " + e.getMessage();
            }
        }
    }
}
