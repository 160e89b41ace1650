    // Nose up: around the nose tip the picture is sampled from below, swinging with the time.
    highp float noseRadius = distance(location74, location77) * 0.5;
    highp float noseDistance = distance(coord, location46);
    if (noseDistance < noseRadius) {
        coord.y += (1.0 - noseDistance / noseRadius) * noseRadius * 0.3 * threshold * (0.75 + 0.25 * sin(iGlobalTime * 6.2832));
    }
