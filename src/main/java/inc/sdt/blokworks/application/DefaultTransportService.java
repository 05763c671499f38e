/*
 * Stores inference results and serves the most recent uploaded one, joining its stored data with
 * download URLs obtained from StackBaseService. A result is saved by addInferenceResult with its
 * upload flag false and is flipped by updateInferenceResult once its result file is reported. Only
 * after that flip can getInferenceResults return it. That method builds the response from two URL
 * lookups, one for the origin image and one for the result image, plus the histogram turned into
 * size/ratio pairs.
 */
package inc.sdt.blokworks.application;

import inc.sdt.blokworks.infrastructure.microservice.data.GetDownloadUrlRequest;
import inc.sdt.blokworks.infrastructure.microservice.data.GetDownloadUrlResponse;
import inc.sdt.blokworks.infrastructure.nosql.FromResource;
import inc.sdt.blokworks.infrastructure.nosql.HistogramPlotResource;
import inc.sdt.blokworks.infrastructure.nosql.InferenceResultDocument;
import inc.sdt.blokworks.infrastructure.nosql.InferenceResultRepository;
import inc.sdt.blokworks.infrastructure.nosql.ResultResource;
import inc.sdt.blokworks.presentation.data.AddInferenceResultRequest;
import inc.sdt.blokworks.presentation.data.GetInferenceResultsResponse;
import inc.sdt.blokworks.presentation.data.LatestResultResource;
import inc.sdt.blokworks.presentation.data.OriginImageResource;
import inc.sdt.blokworks.presentation.data.ParticleSizeRatioResource;
import inc.sdt.blokworks.presentation.data.UpdateInferenceResultRequest;

import io.micrometer.observation.annotation.Observed;

import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Wraps each public method in a Micrometer observation through the ObservedAspect bean.
 */
@Observed
@Service
public class DefaultTransportService implements TransportService {

    private final InferenceResultRepository inferenceResultRepository;
    private final StackBaseService stackBaseService;
    private final Logger log;

    public DefaultTransportService(InferenceResultRepository inferenceResultRepository,
                                   StackBaseService stackBaseService) {
        this.inferenceResultRepository = inferenceResultRepository;
        this.stackBaseService = stackBaseService;
        this.log = LoggerFactory.getLogger(getClass());
    }

    /**
     * rollbackFor = Exception.class makes checked exceptions roll back too, not just runtime ones.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void addInferenceResult(AddInferenceResultRequest request) {
        log.info("[addInferenceResult] {}", request);
        // The final false marks the result file as not yet uploaded, so getInferenceResults
        // ignores this document until updateInferenceResult matches it.
        InferenceResultDocument document = new InferenceResultDocument(request.timestamp(), request.from(), request.type(), request.result(), false);
        InferenceResultDocument saved = inferenceResultRepository.save(document);
        log.info("[addInferenceResult] saved {}", saved);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void updateInferenceResult(UpdateInferenceResultRequest request) {
        log.info("[updateInferenceResult] {}", request);
        // The lookup key is the filename of the request's to resource, matched against the stored
        // result filename.
        String resultFilename = request.to().filename();
        try {
            InferenceResultDocument inferenceResultDocument = inferenceResultRepository.findByResultFilename(resultFilename)
                    .orElseThrow(NoSuchElementException::new);

            inferenceResultDocument.uploadResultFileSuccess();

            // Without this save, the state change from uploadResultFileSuccess would stay in
            // memory only.
            inferenceResultRepository.save(inferenceResultDocument);

            log.info("[updateInferenceResult] updated {}", inferenceResultDocument);
        } catch (NoSuchElementException e) {
            // An unknown filename is only logged; the call still returns normally and nothing is
            // saved.
            log.error("[updateInferenceResult] Not found result filename={}", resultFilename);
        }
    }

    @Override
    public GetInferenceResultsResponse getInferenceResults() {
        log.debug("[getInferenceResults]");

        // Picks the uploaded document with the latest timestamp; if none is uploaded yet,
        // NoSuchElementException propagates to the caller.
        InferenceResultDocument inferenceResultDocument = inferenceResultRepository
                .findTopByUploadedIsTrueOrderByTimestampDesc()
                .orElseThrow(NoSuchElementException::new);

        FromResource from = inferenceResultDocument.getFrom();
        String bucket = from.bucket();
        String originFilename = from.filename();
        // Both images are looked up in the origin's bucket under path /, the result filename
        // included.
        GetDownloadUrlResponse originImageDownloadUrl = getDownloadUrl(bucket, "/", originFilename);

        ResultResource result = inferenceResultDocument.getResult();
        String resultFilename = result.filename();
        GetDownloadUrlResponse resultImageDownloadUrl = getDownloadUrl(bucket, "/", resultFilename);

        ArrayList<ParticleSizeRatioResource> particleSizeRatio = getParticleSizeRatio(result);

        return new GetInferenceResultsResponse(
                new OriginImageResource(originImageDownloadUrl.downloadUrl()),
                new LatestResultResource(
                        resultImageDownloadUrl.downloadUrl(),
                        result.timestamp(),
                        particleSizeRatio
                )
        );
    }

    /**
     * Turns the histogram's parallel x and y arrays into one ParticleSizeRatioResource per index,
     * in array order.
     */
    private ArrayList<ParticleSizeRatioResource> getParticleSizeRatio(ResultResource result) {
        HistogramPlotResource histogramPlotResource = result.hist();

        ArrayList<ParticleSizeRatioResource> particleSizeRatio = new ArrayList<>();
        // Pair x and y values up to the length of the shorter array
        int histogramPlotLength = Math.min(histogramPlotResource.x().length, histogramPlotResource.y().length);
        // For example, x of length 4 and y of length 3 yields three pairs, (x[0],y[0]) through
        // (x[2],y[2]), and the extra x value is dropped.
        for (int i = 0; i < histogramPlotLength; i++) {
            particleSizeRatio.add(new ParticleSizeRatioResource(
                    histogramPlotResource.x()[i],
                    histogramPlotResource.y()[i]
            ));
        }
        return particleSizeRatio;
    }

    /**
     * Serves both the origin and the result image.
     */
    private GetDownloadUrlResponse getDownloadUrl(String bucket, String path, String filename) {
        // Each call is a separate request to StackBaseService, so getInferenceResults makes two
        // per invocation.
        return stackBaseService.getDownloadUrl(new GetDownloadUrlRequest(bucket, path, filename));
    }
}
