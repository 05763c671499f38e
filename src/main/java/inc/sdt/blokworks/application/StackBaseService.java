/*
 * Contract for calls to an external service: storing inference results and getting download URLs
 * for stored files. DefaultTransportService uses only getDownloadUrl.
 */
package inc.sdt.blokworks.application;

import inc.sdt.blokworks.infrastructure.microservice.data.AddInferenceResultsRequest;
import inc.sdt.blokworks.infrastructure.microservice.data.AddInferenceResultsResponse;
import inc.sdt.blokworks.infrastructure.microservice.data.GetDownloadUrlRequest;
import inc.sdt.blokworks.infrastructure.microservice.data.GetDownloadUrlResponse;

import java.io.IOException;

public interface StackBaseService {

    /**
     * Declares IOException, which callers must handle.
     */
    AddInferenceResultsResponse addInferenceResults(AddInferenceResultsRequest request) throws IOException;

    GetDownloadUrlResponse getDownloadUrl(GetDownloadUrlRequest request);
}
