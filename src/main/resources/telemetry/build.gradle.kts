// Groups the telemetry layer modules; each submodule has its own build file.
