// Stand-in for Azure Communication Services' Calling SDK (not served by any registry; the calling
// service connects other machines): in-process rooms, where agents that join the same room see each
// other as remote participants with their video streams.
package com.azure.android.communication.calling;

import java.util.List;

public class ParticipantsUpdatedEvent {
    private final List<RemoteParticipant> added;
    private final List<RemoteParticipant> removed;

    ParticipantsUpdatedEvent(List<RemoteParticipant> added, List<RemoteParticipant> removed) {
        this.added = added;
        this.removed = removed;
    }

    public List<RemoteParticipant> getAddedParticipants() {
        return added;
    }

    public List<RemoteParticipant> getRemovedParticipants() {
        return removed;
    }
}
