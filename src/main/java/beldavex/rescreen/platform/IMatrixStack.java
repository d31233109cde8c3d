/*
 * Declares matrix-stack operations for pushing, popping, translating, scaling, rotating and
 * multiplying, and leaves their behaviour to implementations.
 */
package beldavex.rescreen.platform;

public interface IMatrixStack {
    void push();

    void pop();

    void translate(float x, float y, float z);

    void scale(float x, float y, float z);

    void rotate(float angle, float x, float y, float z);

    void multiply(float quaternion);
}
