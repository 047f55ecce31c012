// Stand-in for Minecraft's net.minecraft.client.util.math.MatrixStack (yarn name), written from DLC Manager's callers.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

/** Keeps a stack of translate/scale states; nothing is drawn with them. */
public class class_4587 {
    private final Deque<float[]> stack = new ArrayDeque<>();

    public class_4587() {
        stack.add(new float[] {0, 0, 0, 1, 1, 1});
    }

    /** push */
    public void method_22903() {
        stack.addLast(stack.getLast().clone());
    }

    /** pop */
    public void method_22909() {
        stack.removeLast();
    }

    /** isEmpty: true when every push has been popped. */
    public boolean method_22911() {
        return stack.size() == 1;
    }

    /** translate */
    public void method_46416(float x, float y, float z) {
        float[] top = stack.getLast();
        top[0] += x * top[3];
        top[1] += y * top[4];
        top[2] += z * top[5];
    }

    /** translate(double) */
    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    /** Plumbing: where the point (x, y) lands under the current translate and scale. */
    public int[] apply(int x, int y) {
        float[] top = stack.getLast();
        return new int[] {Math.round(top[0] + x * top[3]), Math.round(top[1] + y * top[4])};
    }

    /** scale */
    public void method_22905(float x, float y, float z) {
        float[] top = stack.getLast();
        top[3] *= x;
        top[4] *= y;
        top[5] *= z;
    }
}
