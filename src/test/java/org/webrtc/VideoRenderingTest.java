/*
 * Checks EglContextManager's reference-counted EGL contexts and the TextureViewRenderer2 drawing
 * path. The manager is a shared singleton. Contexts are handed out per uid for decode and as one
 * shared context for encode, and each context lives until every caller that got it has removed it
 * as many times as it got it. The renderer tests run a frame through frameRender in two cases: the
 * TextureView's surface arrives after init, or the surface is already there before the renderer is
 * attached. Drawn output is seen through a frame listener that gets a Bitmap.
 */
package org.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoRenderingTest {
    /**
     * This is the same instance in every test, so setUp clears it and resets the static enable
     * flags.
     */
    private final EglContextManager manager = EglContextManager.getInstance();

    @Before
    public void setUp() {
        manager.removeAll();
        EglContextManager.setDecodeEnable(true);
        EglContextManager.setEncodeEnable(true);
    }

    @Test
    public void decodeContextIsSharedUntilTheLastCallerRemovesIt() {
        Object a = new Object();
        Object b = new Object();
        // The first get for a uid creates a context. A second caller asking for the same uid and
        // type shares it.
        EglBase.Context context = manager.get(a, "u1", EglContextManager.TYPE_DECODE);
        assertNotNull(context);
        assertSame(context, manager.get(b, "u1", EglContextManager.TYPE_DECODE));
        manager.remove(a, EglContextManager.TYPE_DECODE);
        // Removing one of two callers leaves the context alive.
        assertTrue(manager.isCreated("u1", EglContextManager.TYPE_DECODE));
        manager.remove(b, EglContextManager.TYPE_DECODE);
        assertFalse(manager.isCreated("u1", EglContextManager.TYPE_DECODE));
    }

    @Test
    public void referenceCountingRules() {
        Object a = new Object();
        Object b = new Object();
        EglBase.Context u1 = manager.get(a, "u1", EglContextManager.TYPE_DECODE);
        // The same caller asking twice adds a second reference, so one remove is not enough.
        manager.get(a, "u1", EglContextManager.TYPE_DECODE);
        manager.remove(a, EglContextManager.TYPE_DECODE);
        assertTrue("a caller's second get needs a second remove", manager.isCreated("u1", EglContextManager.TYPE_DECODE));

        // A different uid gets its own context, and removing it does not touch u1.
        assertNotSame(u1, manager.get(b, "u2", EglContextManager.TYPE_DECODE));
        manager.remove(b, EglContextManager.TYPE_DECODE);
        assertFalse(manager.isCreated("u2", EglContextManager.TYPE_DECODE));
        assertTrue("another uid keeps its own context", manager.isCreated("u1", EglContextManager.TYPE_DECODE));

        // Decode needs a non-empty uid. An empty one returns null instead of a context.
        assertNull("no decode context without a uid", manager.get(b, "", EglContextManager.TYPE_DECODE));
        EglContextManager.setEncodeEnable(false);
        // With encoding disabled, an encode request returns null whatever the uid.
        assertNull(manager.get(b, "u1", EglContextManager.TYPE_ENCODE));
        EglContextManager.setEncodeEnable(true);
        Object c = new Object();
        // Encode contexts ignore the uid, here null, so both callers get one shared instance.
        assertSame(manager.get(b, null, EglContextManager.TYPE_ENCODE), manager.get(c, null, EglContextManager.TYPE_ENCODE));
        manager.remove(b, EglContextManager.TYPE_ENCODE);
        assertTrue(manager.isCreated(null, EglContextManager.TYPE_ENCODE));
        manager.remove(c, EglContextManager.TYPE_ENCODE);
        assertFalse(manager.isCreated(null, EglContextManager.TYPE_ENCODE));

        Object d = new Object();
        manager.get(d, "u3", EglContextManager.TYPE_DECODE);
        manager.get(d, "u4", EglContextManager.TYPE_DECODE);
        manager.get(d, null, EglContextManager.TYPE_ENCODE);
        // Each remove by the same caller drops one reference per type. Two decode removes clear
        // both of d's uids, and one encode remove clears the encode context.
        manager.remove(d, EglContextManager.TYPE_DECODE);
        manager.remove(d, EglContextManager.TYPE_DECODE);
        manager.remove(d, EglContextManager.TYPE_ENCODE);
        assertFalse("one caller's uids and types each have their own count", manager.isCreated("u3", EglContextManager.TYPE_DECODE)
                || manager.isCreated("u4", EglContextManager.TYPE_DECODE) || manager.isCreated(null, EglContextManager.TYPE_ENCODE));
    }

    @Test
    public void textureViewRendererDrawsIntoItsSurface() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextureView view = new TextureView(activity);
        activity.setContentView(view);
        TextureViewRenderer2 renderer = new TextureViewRenderer2(activity, view);
        VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(32, 18), 0, 1);
        // Without init, frameRender does nothing and returns 0.
        assertEquals("nothing before init", 0, renderer.frameRender(frame));

        renderer.init(manager.get(this, "u1", EglContextManager.TYPE_DECODE), null);
        List<Bitmap> drawn = new ArrayList<>();
        // A scale of 1f asks for a bitmap at the frame's own size.
        renderer.addFrameListener(drawn::add, 1f);
        // Robolectric never creates the surface texture, so the test calls the listener by hand
        // with a 1280x720 size.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        // Once the surface exists, a drawn frame returns this fixed value instead of 0.
        assertEquals(0x050002D0, renderer.frameRender(frame));
        assertEquals(1, drawn.size());
        // The bitmap has the frame's width of 32 because the listener scale is 1.
        assertEquals(32, drawn.get(0).getWidth());

        renderer.release();
        renderer.frameRender(frame);
        // After release, neither frameRender nor onFrame may reach the listener.
        renderer.onFrame(frame);
        assertEquals("no frame after release", 1, drawn.size());
    }

    @Test
    public void surfaceIsMadeOnceTheTextureHasASize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(32, 18), 0, 1);
        List<Bitmap> drawn = new ArrayList<>();
        TextureView laidOut = new TextureView(activity);
        laidOut.layout(0, 0, 1280, 720);
        // Setting mSurface and laying out the view makes it report a surface that is already there
        // before the renderer attaches, so the available callback never fires.
        ReflectionHelpers.setField(laidOut, "mSurface", new SurfaceTexture(0));
        TextureViewRenderer2 afterAvailable = new TextureViewRenderer2(activity, laidOut);
        afterAvailable.init(manager.get(this, "u1", EglContextManager.TYPE_DECODE), null);
        afterAvailable.addFrameListener(drawn::add, 1f);
        assertEquals(0x050002D0, afterAvailable.frameRender(frame));
        assertEquals("a texture available before init", 1, drawn.size());

        TextureView view = new TextureView(activity);
        TextureViewRenderer2 renderer = new TextureViewRenderer2(activity, view);
        renderer.init(manager.get(this, "u1", EglContextManager.TYPE_DECODE), null);
        renderer.addFrameListener(drawn::add, 1f);
        SurfaceTexture texture = new SurfaceTexture(0);
        // A height of 0 cannot hold a surface. The later size change to 1280x720 is what lets
        // drawing start.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 0);
        view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(texture, 1280, 720);
        renderer.frameRender(frame);
        assertEquals("a texture that first had no height", 2, drawn.size());
    }
}
