/*
 * Stand-in for tensorflow-android's inference interface, whose native library can't load on a
 * JVM: the same calls, handed on to TensorFlow Java, which runs the graph for real.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TInt32;
import org.tensorflow.types.TUint8;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class TensorFlowInferenceInterface {
    private final Graph graph = new Graph();
    private final Session session;
    private final Map<String, Tensor> inputs = new LinkedHashMap<>();
    private Result outputs;

    /** Loads a frozen graph from the app's assets. */
    public TensorFlowInferenceInterface(AssetManager assets, String model) {
        try (InputStream in = assets.open(model)) {
            graph.importGraphDef(GraphDef.parseFrom(in.readAllBytes()));
        } catch (Exception e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
        session = new Session(graph);
    }

    /** A byte array goes in as a uint8 tensor of the given shape. */
    public void feed(String inputName, byte[] src, long... dims) {
        inputs.put(inputName, TUint8.tensorOf(Shape.of(dims), DataBuffers.of(src, true, false)));
    }

    public void run(String[] outputNames, boolean enableStats) {
        Session.Runner runner = session.runner();
        for (Map.Entry<String, Tensor> input : inputs.entrySet()) {
            runner.feed(input.getKey(), input.getValue());
        }
        for (String output : outputNames) {
            runner.fetch(output);
        }
        if (outputs != null) {
            outputs.close();
        }
        outputs = runner.run();
        for (Tensor input : inputs.values()) {
            input.close();
        }
        inputs.clear();
    }

    /** Copies an int32 output into dst. */
    public void fetch(String outputName, int[] dst) {
        ((TInt32) outputs.get(outputName).get()).copyTo(DataBuffers.of(dst, false, false));
    }
}
