/*
 * Keeps per-tunnel lists of login events in arrival order until they are drained for a report. add
 * appends, creating a tunnel's list on its first event; last peeks at the newest event; drain and
 * takeAll hand back every held event and forget the tunnel, so each event is returned by at most
 * one drain.
 */
package com.valneria.gpm.gem.core.login;

import com.valneria.gpm.utils.GPMLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

final class EventStore {
    private HashMap<String, List<LoginEvent>> events = new HashMap<>();

    /**
     * Returns the map's live key set, so a caller that drains while iterating must copy it first.
     */
    public Set keys(){
        return events.keySet();
    }

    public LoginEvent last(String tunnel) {
        List<LoginEvent> list = events.get(tunnel);
        if ((list == null) || (list.size() == 0)) return null;
        return list.get(list.size() - 1);
    }

    public List drain(String tunnel){
        List<LoginEvent> list = events.get(tunnel);
        List<LoginEvent> arrayList;
        // A missing or empty tunnel logs code 5 and yields an immutable empty list.
        if ((list != null) && (list.size() != 0)) {
            arrayList = new ArrayList<LoginEvent>(list.size());
            for (int i=0;i<list.size();i++) {
                LoginEvent event = list.get(i);
                if(event==null) {
                    GPMLogger.logWithCode(4, "SetEvent");
                } else {
                    arrayList.add(event);
                }
            }
            events.remove(tunnel);
        } else {
            GPMLogger.logWithCode(5, "SetEvent");
            arrayList = Collections.emptyList();
        }
        return arrayList;
    }

    public List takeAll(String tunnel) {
        return drain(tunnel);
    }

    public void add(String tunnel, LoginEvent loginEvent) {
        if (loginEvent == null) throw new IllegalArgumentException("event can not be null");
        if (events.get(tunnel) == null) {
            List<LoginEvent> tempArrayList = new ArrayList<>();
            tempArrayList.add(loginEvent);
            events.put(tunnel, tempArrayList);
        } else {
            events.get(tunnel).add(loginEvent);
        }
    }
}
