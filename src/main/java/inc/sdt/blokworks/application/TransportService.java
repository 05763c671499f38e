/*
 * Application-level operations on inference results: record a new result, mark its result file as
 * uploaded, and read the latest uploaded result.
 */
package inc.sdt.blokworks.application;

import inc.sdt.blokworks.presentation.data.AddInferenceResultRequest;
import inc.sdt.blokworks.presentation.data.GetInferenceResultsResponse;
import inc.sdt.blokworks.presentation.data.UpdateInferenceResultRequest;

public interface TransportService {

    void addInferenceResult(AddInferenceResultRequest request);

    void updateInferenceResult(UpdateInferenceResultRequest request);

    GetInferenceResultsResponse getInferenceResults();
}
