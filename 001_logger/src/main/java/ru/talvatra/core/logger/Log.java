/*
 * Log is a CommonLog whose layer is fixed through a two-step builder: classForLog creates the
 * instance, logLayer sets its layer, and only then does build return it.
 */
package ru.talvatra.core.logger;

/**
 * Класс для вывода логов на разных слоях приложения
 */
public class Log extends CommonLog {
    private LogLayer logLayer;

    private void setLayer(LogLayer logLayer) {
        this.logLayer = logLayer;
        super.setLogLayer(this.logLayer);
    }

    private Log(Class classForLog) {
        super(classForLog);
    }

    public static ILogLayer classForLog(Class classForLog) {
        return new Builder(classForLog);
    }

    private static class Builder implements ILogLayer, IBuild {
        /**
         * build returns this same object, so calling logLayer again after build changes the layer
         * of the Log already returned.
         */
        private Log instance;

        private Builder(Class classForLog) {
            instance = new Log(classForLog);
        }

        @Override
        public IBuild logLayer(final LogLayer logLayer) {
            instance.setLayer(logLayer);
            return this;
        }

        @Override
        public Log build() {
            return instance;
        }
    }

    public interface IBuild {
        Log build();
    }

    public interface ILogLayer {
        IBuild logLayer(final LogLayer logLayer);
    }
}
