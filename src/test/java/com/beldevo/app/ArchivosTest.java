/*
 * Exercises, under Robolectric, the file-saving JavaScript interface that MainActivity adds to its
 * WebView under the name AOCArchivos, and checks what it leaves in the shadow content resolver.
 * Each test starts a fresh activity and calls guardar by reflection with base64 data, a name and a
 * MIME type. It then reads the recorded insert, update and delete statements. A successful save
 * returns "ok", inserts a pending MediaStore row in the collection its MIME type picks, writes the
 * bytes and clears the pending flag; a failure returns a Spanish message instead of throwing.
 */
package com.beldevo.app;

import static android.provider.MediaStore.MediaColumns.DISPLAY_NAME;
import static android.provider.MediaStore.MediaColumns.IS_PENDING;
import static android.provider.MediaStore.MediaColumns.MIME_TYPE;
import static android.provider.MediaStore.MediaColumns.RELATIVE_PATH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArchivosTest {

    private MainActivity activity;
    private ShadowContentResolver resolver;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        resolver = shadowOf(activity.getContentResolver());
    }

    /**
     * Gets the interface object from the WebView shadow and calls its three-string guardar method
     * by reflection, returning its text result.
     */
    private String guardar(String base64, String nombre, String mime) throws Exception {
        Object archivos = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("AOCArchivos");
        Method guardar = archivos.getClass().getMethod("guardar", String.class, String.class, String.class);
        return (String) guardar.invoke(archivos, base64, nombre, mime);
    }

    /**
     * Takes the newest recorded insert, so each call checks only the latest save; it fails if that
     * insert went to another collection and throws if nothing was inserted.
     */
    private ContentValues lastInsert(Uri coleccion) {
        ShadowContentResolver.InsertStatement insert =
            resolver.getInsertStatements().get(resolver.getInsertStatements().size() - 1);
        assertEquals(coleccion, insert.getUri());
        return insert.getContentValues();
    }

    @Test
    public void savesImageIntoPicturesAndPublishesIt() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1};
        assertEquals("ok", guardar(Base64.encodeToString(png, Base64.DEFAULT), "a/b:c.png", "image/png"));

        ContentValues valores = lastInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The slash and the colon in a/b:c.png are both replaced by underscores.
        assertEquals("a_b_c.png", valores.getAsString(DISPLAY_NAME));
        assertEquals("image/png", valores.getAsString(MIME_TYPE));
        assertEquals("Pictures/BeldeVo", valores.getAsString(RELATIVE_PATH));
        assertEquals(1, (int) valores.getAsInteger(IS_PENDING));

        // The single update must point at the inserted row, and reading that row back must give
        // exactly the decoded bytes.
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        try (InputStream in = activity.getContentResolver().openInputStream(update.getUri())) {
            assertArrayEquals(png, in.readAllBytes());
        }
        // The update touches only IS_PENDING, moving it from 1 to 0 once the bytes are written.
        assertEquals(1, update.getContentValues().size());
        assertEquals(0, (int) update.getContentValues().getAsInteger(IS_PENDING));
    }

    @Test
    public void collectionFollowsMimeType() throws Exception {
        String datos = Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT);

        assertEquals("ok", guardar(datos, "v.mp4", "video/mp4"));
        assertEquals("Movies/BeldeVo",
            lastInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).getAsString(RELATIVE_PATH));

        // A null name and an empty MIME type fall back to the Downloads collection,
        // application/octet-stream and the name BeldeVo.
        assertEquals("ok", guardar(datos, null, ""));
        ContentValues valores = lastInsert(MediaStore.Downloads.EXTERNAL_CONTENT_URI);
        assertEquals("Download/BeldeVo", valores.getAsString(RELATIVE_PATH));
        assertEquals("application/octet-stream", valores.getAsString(MIME_TYPE));
        assertEquals("BeldeVo", valores.getAsString(DISPLAY_NAME));
    }

    @Test
    public void errorsComeBackAsText() throws Exception {
        // "AAAA" decodes to three bytes: one group more than 60 MiB holds.
        String grande = "AAAA".repeat(60 * 1024 * 1024 / 3 + 1);
        // 60 * 1024 * 1024 / 3 + 1 groups decode to 62,914,563 bytes, three over the limit, so the
        // size check answers before any row is inserted.
        assertEquals("El archivo es demasiado grande.", guardar(grande, "g.bin", "application/zip"));

        // A lone A is not valid base64, so decoding fails and the error comes back with this
        // prefix.
        assertTrue(guardar("A", "x.png", "image/png").startsWith("No se pudo guardar:"));

        // Keeps the real SDK level so the finally block can restore it after faking API 28.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertTrue(guardar("AAAA", "x.png", "image/png").contains("anterior a la 10"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // None of the three failures above reached the MediaStore insert.
        assertEquals(0, resolver.getInsertStatements().size());

        // A write that fails, as on a full storage, deletes the pending row.
        Uri fila = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        // A PipedOutputStream that is never connected to an input throws IOException on write,
        // with the message checked below.
        resolver.registerOutputStream(fila, new PipedOutputStream());
        assertEquals("No se pudo guardar: Pipe not connected", guardar("AAAA", "x.png", "image/png"));
        assertEquals(List.of(fila), resolver.getDeletedUris());
    }
}
