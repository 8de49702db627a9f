/*
 * Declares a service contract that turns MpiRequest objects into MpiResponse lists, either one
 * request at a time or as a batch.
 */
package ru.talvatra.mpi.service;

import java.util.List;

import ru.talvatra.mpi.dto.MpiRequest;
import ru.talvatra.mpi.dto.MpiResponse;

public interface IMpiService {
    List<List<MpiResponse>> getArray(List<MpiRequest> requests);
    List<MpiResponse> getSingle(MpiRequest request);
}
