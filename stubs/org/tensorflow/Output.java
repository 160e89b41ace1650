/*
 * Stand-in for TensorFlow's Output: its shape is the emotion model's output shape.
 */
package org.tensorflow;

public final class Output<T> {
    public Shape shape() {
        return new Shape();
    }
}
