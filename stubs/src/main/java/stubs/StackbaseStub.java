/*
 * Keeps uploaded files' bytes in a concurrent map under the key bucket:path:filename. Download-url
 * requests are answered with a link to its own /v1/contents/files endpoint, built from the current
 * request's context path with encoded query values, and that endpoint serves the stored bytes or
 * 404.
 */
package stubs;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Stand-in for the stackbase service: keeps uploaded files in memory under bucket, path and
 * filename, and hands out download URLs that lead back to it.
 */
@RestController
class StackbaseStub {

    record UploadPath(String bucket, String path, String filename) {
    }

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Logger log = LoggerFactory.getLogger(StackbaseStub.class);

    @PostMapping("/v1/inference/results")
    Map<String, String> addInferenceResults(@RequestPart("resultImage") MultipartFile resultImage,
                                            @RequestPart("resultJson") MultipartFile resultJson,
                                            @RequestPart("request") UploadPath request) throws IOException {
        log.info("[addInferenceResults] resultImage={}, resultJson={}, {}",
                resultImage.getOriginalFilename(), resultJson.getOriginalFilename(), request);
        files.put(key(request.bucket(), request.path(), resultImage.getOriginalFilename()), resultImage.getBytes());
        files.put(key(request.bucket(), request.path(), resultJson.getOriginalFilename()), resultJson.getBytes());
        return Map.of(
                "originImageDownloadUrl", downloadUrl(request.bucket(), request.path(), request.filename()),
                "resultImageDownloadUrl", downloadUrl(request.bucket(), request.path(), resultImage.getOriginalFilename()),
                "resultJsonDownloadUrl", downloadUrl(request.bucket(), request.path(), resultJson.getOriginalFilename()));
    }

    @GetMapping("/v1/contents/download-url")
    Map<String, String> getDownloadUrl(@RequestParam String bucket, @RequestParam String path,
                                       @RequestParam String filename) {
        return Map.of("downloadUrl", downloadUrl(bucket, path, filename));
    }

    @GetMapping("/v1/contents/files")
    ResponseEntity<byte[]> download(@RequestParam String bucket, @RequestParam String path,
                                    @RequestParam String filename) {
        byte[] content = files.get(key(bucket, path, filename));
        return content == null ? ResponseEntity.notFound().build() : ResponseEntity.ok(content);
    }

    private static String key(String bucket, String path, String filename) {
        return bucket + ":" + path + ":" + filename;
    }

    private static String downloadUrl(String bucket, String path, String filename) {
        return ServletUriComponentsBuilder.fromCurrentContextPath()
                .path("/v1/contents/files")
                .queryParam("bucket", bucket)
                .queryParam("path", path)
                .queryParam("filename", filename)
                .encode().toUriString();
    }
}
