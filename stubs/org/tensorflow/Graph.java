/*
 * Stand-in for TensorFlow's Graph, as TensorFlowInferenceInterface.graph() gives it: it holds no
 * operations and answers every name with an Operation of the emotion model's output shape.
 */
package org.tensorflow;

public final class Graph {
    public Operation operation(String name) {
        // Never null here; TensorFlow gives null for an unknown name.
        return new Operation();
    }
}
