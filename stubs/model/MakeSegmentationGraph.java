/*
 * Makes the segmentation model the app ships (src/main/assets/frozen_inference_graph.pb) and the
 * server stand-in serves: no trained model can be fetched here, so this graph labels pixels by a
 * simple rule, brighter than mid-grey = object (1), else background (0), under the names the app
 * uses: ImageTensor (uint8 [1, h, w, 3]) in, SemanticPredictions (int32 [1, h, w]) out.
 * Run: java -cp <tensorflow class path> stubs/model/MakeSegmentationGraph.java <output file>
 */

import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.types.TBool;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TInt32;
import org.tensorflow.types.TUint8;

import java.nio.file.Files;
import java.nio.file.Paths;

public class MakeSegmentationGraph {

    public static void main(String[] args) throws Exception {
        try (Graph graph = new Graph()) {
            Ops tf = Ops.create(graph);
            Placeholder<TUint8> image = tf.withName("ImageTensor").placeholder(TUint8.class,
                    Placeholder.shape(Shape.of(1, -1, -1, 3)));
            Operand<TFloat32> brightness = tf.math.mean(tf.dtypes.cast(image, TFloat32.class), tf.constant(3));
            Operand<TBool> object = tf.math.greater(brightness, tf.constant(128f));
            tf.withName("SemanticPredictions").identity(tf.dtypes.cast(object, TInt32.class));
            Files.write(Paths.get(args[0]), graph.toGraphDef().toByteArray());
        }
    }
}
