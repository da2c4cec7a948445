/*
 * Stand-in for libstlport_shared.so and libjingle.so, which ClientCore and ClientMsgCore load
 * before their own library (the C++ runtime and the network library of the device SDK). They
 * hold no Java natives, so the stand-ins are empty libraries under those names.
 */
typedef int empty_library;
