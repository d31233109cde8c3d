package beldavex.rescreen.platform.lwjgl;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import beldavex.rescreen.platform.IMatrixStack;

/**
 * Model-view matrix stack kept on the Java side and loaded into the fixed-function
 * GL model-view matrix on every change, so immediate-mode renderers (text, items)
 * follow the same transform. Unlimited depth, unlike the GL stack.
 */
public class LwjglMatrixStack implements IMatrixStack {
    private final Deque<Matrix4f> stack = new ArrayDeque<>();
    /**
     * Reused for each upload. JOML writes column-major order, as glLoadMatrixf expects.
     */
    private final FloatBuffer buffer = BufferUtils.createFloatBuffer(16);

    public LwjglMatrixStack() {
        // The base level is always present, so peek never returns null.
        stack.push(new Matrix4f());
    }

    /** Drops every pushed level and loads the identity. */
    public void reset() {
        stack.clear();
        stack.push(new Matrix4f());
        load();
    }

    @Override
    public void push() {
        // The new level starts as a copy, so changes to it leave the saved level intact.
        stack.push(new Matrix4f(stack.peek()));
    }

    @Override
    public void pop() {
        // Popping the base level is ignored and reloads nothing.
        if (stack.size() > 1) {
            stack.pop();
            load();
        }
    }

    @Override
    public void translate(float x, float y, float z) {
        stack.peek().translate(x, y, z);
        load();
    }

    @Override
    public void scale(float x, float y, float z) {
        stack.peek().scale(x, y, z);
        load();
    }

    /** Rotates by {@code angle} degrees around the axis (x, y, z), like glRotatef. */
    @Override
    public void rotate(float angle, float x, float y, float z) {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        // A zero axis is ignored. Otherwise the axis is normalised before rotating.
        if (length == 0f) return;
        stack.peek().rotate((float) Math.toRadians(angle), x / length, y / length, z / length);
        load();
    }

    /** Rotates by {@code quaternion} degrees around the screen's Z axis (the only rotation a 2D UI needs). */
    @Override
    public void multiply(float quaternion) {
        // The value is taken as degrees around Z.
        rotate(quaternion, 0f, 0f, 1f);
    }

    private void load() {
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glLoadMatrixf(stack.peek().get(buffer));
    }
}
