package app.util;

import arc.FileAcceptor;

import java.io.File;

/**
 * File filter that accepts no files.
 */
class NoFileFilter implements FileAcceptor {
    final TaskConsumer consumer;

    NoFileFilter(TaskConsumer outer) {
        this.consumer = outer;
    }

    /**
     * Returns false to indicate that the file should not be considered.
     */
    @Override
    public boolean accept(File file) {
        // Every file is rejected. The consumer reference is kept but not read here.
        return false;
    }
}
