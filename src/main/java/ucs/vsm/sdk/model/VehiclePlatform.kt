/*
 * Lists the vehicle models, plus one emulator entry, as plain constants with no fields; each is
 * told apart only by its name and ordinal.
 */
package ucs.vsm.sdk.model

/**
 * Vehicle platforms known to the ground station.
 */
enum class VehiclePlatform {
    DjiMatrice30,
    DjiMatrice30Thermal,
    DjiMatrice300RTK,
    DjiMatrice350RTK,
    DjiMatrice3D,
    DjiMatrice3TD,
    DjiMatrice400,
    DjiMatrice4D,
    DjiMatrice4E,
    DjiMatrice4T,
    DjiMatrice4TD,
    DjiMavic2Pro,
    DjiMavic2Zoom,
    DjiMavic3Enterprise,
    DjiMavic3Multispectral,
    DjiMavic3Thermal,
    DjiMini4Pro,
    Emulator,
}
