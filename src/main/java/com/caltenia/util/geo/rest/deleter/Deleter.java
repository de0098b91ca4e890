/*
 * Routes a layer to one configured deletion strategy. The constructor builds matcher and deleter
 * instances from the config, with deleters keyed by name. delete walks the matchers in list order,
 * takes the deleter name from the first one that matches, and hands the layer to that deleter. A
 * layer that no matcher accepts is only logged as a warning.
 */
package com.caltenia.util.geo.rest.deleter;

import com.caltenia.log.Log;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class Deleter {
    private final List<LayerMatcherConfig.LayerMatcher> matchers;
    private final Map<String, LayerDeleterConfig.LayerDeleter> deleters;
    private final Log log;

    public Deleter(DeleterConfig config, Log log) {
        this.log = log;
        this.matchers = Collections.unmodifiableList(config.matchers.stream().map(c -> c.createInstance()).collect(Collectors.toList()));
        // Deleter names must be unique, because Collectors.toMap throws IllegalStateException on a
        // duplicate key.
        this.deleters = Collections.unmodifiableMap(config.deleters.stream().collect(Collectors.toMap(LayerDeleterConfig::getName, c -> c.createInstance(log))));
    }

    public void delete(Layer layer) throws DeleterException {
        log.noteCtrl(Log.Ctrl.L3, "Deleting layer %s", layer);

        // List order sets priority: the first matching entry wins and any later matches are
        // ignored.
        Optional<String> matcher = matchers.stream().filter(m -> m.matches(layer)).map(LayerMatcherConfig.LayerMatcher::getDeleterName).findFirst();
        if (!matcher.isPresent()) {
            log.warningCtrl(Log.Ctrl.L0, "Deleter: matcher for layer %s not found", layer);
            return;
        }

        deleters.get(matcher.get()).deleteLayer(layer);

        log.noteCtrl(Log.Ctrl.L3, "Layer %s deleted", layer);
    }
}
