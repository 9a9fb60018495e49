package org.jpedal.objects.resources;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jpedal.render.output.SharedResources;

/**
 * What the page writers of one conversion share: annotations (JSON entries by page) and the
 * shared font ids.
 */
public class ConversionResources {

    private final Map<Integer, Set<String>> annotationsByPage = new TreeMap<>();
    private final SharedResources sharedResources = new SharedResources();

    public Map<Integer, Set<String>> getAnnotationsByPage() {
        return annotationsByPage;
    }

    public Object getSharedResources() {
        return sharedResources;
    }
}
