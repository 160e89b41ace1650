/*
 * Stand-in for TensorFlow's Operation: each of its outputs has the emotion model's output shape.
 */
package org.tensorflow;

public final class Operation {
    public <T> Output<T> output(int idx) {
        return new Output<>();
    }
}
