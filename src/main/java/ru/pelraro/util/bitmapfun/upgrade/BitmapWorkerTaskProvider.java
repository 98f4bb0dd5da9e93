/*
 * Implemented by placeholder drawables so code holding one can reach its running load task.
 */
package ru.pelraro.util.bitmapfun.upgrade;

/**
 * A drawable that stands in an ImageView while the task that loads its image runs.
 */
public interface BitmapWorkerTaskProvider {

    ImageWorker.BitmapLoadTask getBitmapWorkerTask();
}
