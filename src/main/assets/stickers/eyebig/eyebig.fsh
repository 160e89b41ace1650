    // Bigger eyes: near each pupil the picture is sampled from closer to it.
    highp float eyeRadius = distance(location74, location77) * 0.35;
    highp float eyeDistance = distance(coord, location74);
    if (eyeDistance < eyeRadius) {
        coord = location74 + (coord - location74) * mix(1.0 - 0.3 * threshold, 1.0, eyeDistance / eyeRadius);
    }
    eyeDistance = distance(coord, location77);
    if (eyeDistance < eyeRadius) {
        coord = location77 + (coord - location77) * mix(1.0 - 0.3 * threshold, 1.0, eyeDistance / eyeRadius);
    }
